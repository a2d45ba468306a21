package com.fentelor.util;

/**
 * Debug output to standard error. The level is read once from the system
 * property <code>com.fentelor.debug</code> (an integer, 0 by default, which
 * prints nothing); a message prints when the level is at least its own.
 */
public final class Debug {

    /** Level of messages of general interest. */
    public static final int MEDIUM = 2;

    /** Level of detailed messages. */
    public static final int HIGH = 3;

    /** The most verbose level. */
    public static final int ALL = 4;

    /**
     * Integer.getInteger gives 0 when the property is unset or is not an integer. It is read once
     * at class load, so later changes have no effect.
     */
    private static final int level = Integer.getInteger("com.fentelor.debug", 0).intValue();

    private Debug() {
    }

    /**
     * @return the debug level in force.
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Print a message to standard error when the debug level is at least the given level.
     *
     * @param message text to print.
     * @param messageLevel level of the message.
     */
    public static void out(String message, int messageLevel) {
        // For example, level 3 prints MEDIUM and HIGH messages but not ALL.
        if (level >= messageLevel)
            System.err.println(message);
    }
}
