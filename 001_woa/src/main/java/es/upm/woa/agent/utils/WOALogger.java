package es.upm.woa.agent.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger class that supports lazy parameter format
 */
public class WOALogger extends Logger {

    /**
     * Only the varargs info method forwards to target. Every other inherited method logs on this
     * logger itself.
     */
    Logger target;

    public WOALogger(Logger target) {
        super(target.getName(), target.getResourceBundleName());
        this.target = target;
    }

    protected WOALogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    /**
     *
     * Log an INFO message with parameters on the target logger, formatted like {0}
     *
     * @param   msg   The message to send
     * @param   values Params for format
     *
     */
    public void info(String msg, Object... values) {
        // Values fill {0}-style placeholders only when the record is formatted for output.
        target.log(Level.INFO, msg, values);
    }
}
