package util;

public class Functions {
    /**
     * The current thread's stack as text, one frame a line, to log who called.
     */
    public static String getStackTrace() {
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            stackTrace.append("\n\tat ").append(element);
        }
        return stackTrace.toString();
    }
}
