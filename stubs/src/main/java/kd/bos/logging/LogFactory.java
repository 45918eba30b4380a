// Stand-in for the host platform: loggers that write to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StdErrLog(name);
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            System.err.println(level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        /** Fills {} placeholders in order, as slf4j-style loggers do. */
        private static String format(String format, Object... args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        private static Throwable last(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        }

        /**
         * Debug calls write nothing in this stub and isDebugEnabled is fixed at false, while a
         * platform logger writes debug messages when its debug level is on.
         */
        public void debug(String msg) {
        }

        public void debug(String format, Object... args) {
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format(format, args), last(args));
        }

        public void warn(String msg) {
            write("WARN", msg, null);
        }

        public void warn(String format, Object... args) {
            write("WARN", format(format, args), last(args));
        }

        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(String format, Object... args) {
            write("ERROR", format(format, args), last(args));
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public boolean isInfoEnabled() {
            return true;
        }
    }
}
