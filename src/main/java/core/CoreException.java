/*
 * Unchecked exception for library errors, built from a message, a string resource id, or a message
 * plus a stack trace copied from another throwable.
 */
package core;

public class CoreException extends RuntimeException {

    public CoreException() {
        super();
    }

    public CoreException(int messageId) {
        super(core.util.StringUtils.getStringResource(messageId));
    }

    public CoreException(String detailMessage) {
        super(detailMessage);
    }

    public CoreException(String detailMessage, StackTraceElement[] stackTraceElements) {
        this(detailMessage);
        setStackTrace(stackTraceElements);
    }
}
