// Stand-in for the host platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    /** The exception's stack trace as text. */
    public String getStackTraceMessage() {
        java.io.StringWriter w = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
