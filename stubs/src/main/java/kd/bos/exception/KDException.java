// Stand-in for the host platform: the host's unchecked exception, carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this(new ErrorCode("bos.exception", message));
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String m = code.getMessage();
        return m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
