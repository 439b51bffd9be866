/*
 * Concatenates the string forms of its arguments into one error line and logs it through TSLog's
 * shared logger.
 */
package logging;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Logs through {@link TSLog} for code that builds its message from parts.
 */
public class Logger {

    /**
     * Joins the parts into one error message; a Throwable as the last part is logged as its cause.
     */
    public static void error(Object... parts) {
        int count = parts.length;
        // error("fetch failed for ", 3, ex) logs "[error] fetch failed for 3" with ex as its
        // cause. A Throwable anywhere else is appended as text. With no parts the message is empty
        // and the cause null.
        Throwable cause = count > 0 && parts[count - 1] instanceof Throwable ? (Throwable) parts[--count] : null;
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < count; i++) {
            message.append(parts[i]);
        }
        TSLog.logger.error(TSLog.error(message.toString()), cause);
    }
}
