/*
 * A checked exception, so callers must catch or declare it; each of its five constructors forwards
 * its arguments unchanged to the matching Exception constructor.
 */
package kd.fi.er.common.exception.invoice;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvoiceCloudException extends Exception {

    private static final long serialVersionUID = -1578826456044357527L;

    public InvoiceCloudException() {
        super();
    }

    /**
     * Passing false for either flag turns off recording of suppressed exceptions or capture of the
     * stack trace.
     */
    public InvoiceCloudException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(Throwable cause) {
        super(cause);
    }

}
