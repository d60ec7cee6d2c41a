package app.log;

/**
 * The prefix of the reader library's log lines: the calling thread and the calling method, so a
 * line tells where it was written from.
 */
public class LogContext {

    private LogContext() {
    }

    /** "[thread] Class.method(line): " of the method that asks for the prefix. */
    public static String prefix() {
        return callerPrefix();
    }

    /** Same as {@link #prefix()}. */
    public static String getPrefix() {
        return callerPrefix();
    }

    /** Same as {@link #prefix()}. */
    public static String logPrefix() {
        return callerPrefix();
    }

    /** Same as {@link #prefix()}. */
    public static String getCallerInfo() {
        return callerPrefix();
    }

    private static String callerPrefix() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // skip the runtime's frames before LogContext, then LogContext's own frames, to reach its caller
        String self = LogContext.class.getName();
        int i = 0;
        while (i < stack.length && !stack[i].getClassName().equals(self)) {
            i++;
        }
        while (i < stack.length && stack[i].getClassName().equals(self)) {
            i++;
        }
        StackTraceElement caller = i < stack.length ? stack[i] : null;
        StringBuilder sb = new StringBuilder("[").append(Thread.currentThread().getName()).append("] ");
        if (caller != null) {
            String cls = caller.getClassName();
            sb.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(caller.getMethodName())
                    .append('(').append(caller.getLineNumber()).append("): ");
        }
        return sb.toString();
    }
}
