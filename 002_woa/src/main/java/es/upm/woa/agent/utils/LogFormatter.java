package es.upm.woa.agent.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Prints each log record's message on its own line, with no date or level.
 */
public class LogFormatter extends Formatter {

    private static final int TAG_WIDTH = 30;

    @Override
    public String format(LogRecord record) {
        return formatMessage(record) + System.lineSeparator();
    }

    /**
     * Pads an agent's tag to one width, so that the messages of all agents line up.
     */
    public static String getPaddedString(String tag) {
        return WOAUtils.padRight(tag, TAG_WIDTH);
    }
}
